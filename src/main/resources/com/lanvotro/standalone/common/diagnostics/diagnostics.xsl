<?xml version="1.0" encoding="UTF-8"?>
<!-- Text report of a diagnostics file written by DiagnosticsXml -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text" encoding="UTF-8"/>
  <xsl:template match="/diagnostics">
    <xsl:text>Diagnostics of </xsl:text><xsl:value-of select="@date"/><xsl:text>&#10;</xsl:text>
    <xsl:for-each select="reports/report">
      <xsl:text>[</xsl:text><xsl:value-of select="@level"/><xsl:text>] </xsl:text>
      <xsl:value-of select="normalize-space(text())"/><xsl:text>&#10;</xsl:text>
      <xsl:variable name="id" select="@id"/>
      <xsl:for-each select="/diagnostics/blocks/block[@reportId = $id]">
        <xsl:text>    </xsl:text><xsl:value-of select="normalize-space(text())"/><xsl:text>&#10;</xsl:text>
      </xsl:for-each>
    </xsl:for-each>
    <xsl:for-each select="settings/diagnostic">
      <xsl:value-of select="@key"/>
      <xsl:if test="@class"><xsl:text> [</xsl:text><xsl:if test="@package != ''"><xsl:value-of select="@package"/><xsl:text>.</xsl:text></xsl:if><xsl:value-of select="@class"/><xsl:if test="@method"><xsl:text>.</xsl:text><xsl:value-of select="@method"/></xsl:if><xsl:text>]</xsl:text></xsl:if>
      <xsl:text> = </xsl:text><xsl:apply-templates select="." mode="value"/><xsl:text>&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>
  <xsl:template match="diagnostic[@kind='string']" mode="value"><xsl:value-of select="@string"/></xsl:template>
  <xsl:template match="diagnostic[@kind='composite']" mode="value">
    <xsl:for-each select="diagnostic"><xsl:if test="position() &gt; 1">; </xsl:if><xsl:apply-templates select="." mode="value"/></xsl:for-each>
  </xsl:template>
  <xsl:template match="diagnostic" mode="value"><xsl:value-of select="@text"/></xsl:template>
</xsl:stylesheet>
